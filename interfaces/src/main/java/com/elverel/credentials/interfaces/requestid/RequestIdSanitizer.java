package com.elverel.credentials.interfaces.requestid;

import java.util.regex.Pattern;

/**
 * Pure, stateless extraction of the caller-token half of the inbound
 * {@code X-Request-ID} ({@code <CALLER-TOKEN>} or
 * {@code <CALLER-TOKEN>,<CALLER-GROUP-ID>}).
 */
public final class RequestIdSanitizer {

    /**
     * Closed outcome of classifying a raw inbound {@code X-Request-ID} header
     * value.
     */
    public enum Outcome {
        /** Absent, empty, or the {@code -} sentinel. */
        ABSENT,
        /** Non-{@code -} value whose caller half is empty or exactly {@code -}. */
        SENTINEL_CALLER_HALF,
        /** Present but the caller token fails {@code ^[A-Za-z0-9._-]+$} / length cap. */
        INVALID,
        /** Accepted; the caller token is safe to stamp / echo. */
        VALID
    }

    /** Classification result: the verdict plus the trimmed caller token (or {@code null}). */
    public static final class Result {
        private final Outcome m_outcome;
        private final String m_callerToken;

        private Result(Outcome outcome, String callerToken) {
            m_outcome = outcome;
            m_callerToken = callerToken;
        }

        public Outcome outcome() {
            return m_outcome;
        }

        /** The caller-token half for {@link Outcome#VALID} and {@link Outcome#INVALID}, otherwise {@code null}. */
        public String callerToken() {
            return m_callerToken;
        }

        /** Length of the caller token, or {@code -1} when there is none. */
        public int callerLen() {
            return m_callerToken == null ? -1 : m_callerToken.length();
        }
    }

    /** Sentinel value meaning "no request id". */
    public static final String ABSENT_MARKER = "-";
    public static final Pattern REQUEST_ID_ALLOWED = Pattern.compile("^[A-Za-z0-9._-]+$");
    public static final int REQUEST_ID_MAX_LENGTH = 128;
    /** Truncation cap for {@link #sanitizedPreview}. */
    public static final int PREVIEW_MAX_LENGTH = 32;

    private RequestIdSanitizer() {}

    /**
     * Classifies a raw inbound {@code X-Request-ID} value into the closed
     * {@link Outcome} enum: {@code null}/empty/{@code -} → ABSENT; empty or
     * {@code -} caller half → SENTINEL_CALLER_HALF; a caller token failing
     * {@code ^[A-Za-z0-9._-]+$} or the 128-char cap → INVALID; otherwise VALID.
     */
    public static Result classify(String raw) {
        if (raw == null || raw.isEmpty() || ABSENT_MARKER.equals(raw)) {
            return new Result(Outcome.ABSENT, null);
        }
        // Only the first comma splits, and the group half is never checked: "abc,x,y" yields
        // caller "abc", and ",grp" gives an empty caller half.
        int comma = raw.indexOf(',');
        String callerHalf = comma >= 0 ? raw.substring(0, comma) : raw;
        // Trimming comes before the sentinel test, so " - ,grp" and a whitespace-only header both
        // become SENTINEL_CALLER_HALF, not ABSENT.
        callerHalf = callerHalf.trim();
        if (callerHalf.isEmpty() || ABSENT_MARKER.equals(callerHalf)) {
            return new Result(Outcome.SENTINEL_CALLER_HALF, null);
        }
        // The 128 cap applies to the trimmed caller half, so 128 characters pass and 129 fail. The
        // length test runs first, so over-long input never reaches the regex.
        if (callerHalf.length() > REQUEST_ID_MAX_LENGTH || !REQUEST_ID_ALLOWED.matcher(callerHalf).matches()) {
            // INVALID keeps the token, which may hold any characters, so callerLen() can report
            // its length.
            return new Result(Outcome.INVALID, callerHalf);
        }
        return new Result(Outcome.VALID, callerHalf);
    }

    /**
     * First 32 characters of the raw client header with any non-allowed
     * character replaced by {@code ?}, e.g.
     * {@code <script>} → {@code ?script?}. Safe to interpolate into a log line.
     */
    public static String sanitizedPreview(String raw) {
        if (raw == null) {
            return "";
        }
        // Truncation happens before replacement, so the output is at most 32 characters. Each
        // disallowed character becomes one "?".
        String head = raw.substring(0, Math.min(raw.length(), PREVIEW_MAX_LENGTH));
        return head.replaceAll("[^A-Za-z0-9._-]", "?");
    }
}
