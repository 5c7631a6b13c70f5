/*
 * Checks how RequestIdSanitizer sorts a request id by its caller half, the text before the first
 * comma, and how it shortens and masks text for display.
 */
package com.elverel.credentials.interfaces.requestid;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.credentials.interfaces.requestid.RequestIdSanitizer.Outcome;
import com.elverel.credentials.interfaces.requestid.RequestIdSanitizer.Result;

import org.junit.jupiter.api.Test;

class RequestIdSanitizerTest {

    @Test
    void classifiesEachOutcome() {
        for (String absent : new String[] {null, "", "-"}) {
            assertEquals(Outcome.ABSENT, RequestIdSanitizer.classify(absent).outcome());
        }
        for (String sentinel : new String[] {",grp", " - ,grp", "   "}) {
            Result r = RequestIdSanitizer.classify(sentinel);
            assertEquals(Outcome.SENTINEL_CALLER_HALF, r.outcome());
            // Caller halves that are empty, blank, or "-" after trimming all report a caller
            // length of -1.
            assertEquals(-1, r.callerLen());
        }
        Result valid = RequestIdSanitizer.classify(" caller-1.a_b ,group,extra");
        assertEquals(Outcome.VALID, valid.outcome());
        // The token is trimmed and cut at the first comma, and later comma parts are ignored.
        assertEquals("caller-1.a_b", valid.callerToken());

        Result invalid = RequestIdSanitizer.classify("bad token,grp");
        assertEquals(Outcome.INVALID, invalid.outcome());
        // The space inside the token makes it invalid, yet the token is still returned.
        assertEquals("bad token", invalid.callerToken());
    }

    @Test
    void capsTheCallerTokenAt128Characters() {
        assertEquals(Outcome.VALID, RequestIdSanitizer.classify("a".repeat(128)).outcome());
        Result tooLong = RequestIdSanitizer.classify("a".repeat(129) + ",grp");
        assertEquals(Outcome.INVALID, tooLong.outcome());
        // The length reported is that of the full caller half, not the 128 cap.
        assertEquals(129, tooLong.callerLen());
    }

    @Test
    void previewTruncatesThenMasks() {
        assertEquals("?script?", RequestIdSanitizer.sanitizedPreview("<script>"));
        assertEquals("", RequestIdSanitizer.sanitizedPreview(null));
        String preview = RequestIdSanitizer.sanitizedPreview("x".repeat(31) + "\n\n\n");
        // Thirty-four characters come out as thirty-two, so the cut happens before masking and
        // only one newline survives, as "?".
        assertEquals("x".repeat(31) + "?", preview);
    }
}
