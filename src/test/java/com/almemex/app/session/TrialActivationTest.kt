/*
 * Checks TrialActivation.decide, which picks one of four actions from the family flag, the access
 * string, the trial status and a denied flag. Also checks isPermanentStartDenial, which classifies
 * an error code from a trial start.
 */
package com.almemex.app.session

import com.almemex.app.session.TrialActivation.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrialActivationTest {
    @Test
    fun decideWhetherToConnectStartATrialOrBlock() {
        // Wraps decide so each case names only what differs. decide takes family, access, trial
        // and denied in that order.
        fun decide(access: String?, trial: String?, denied: Boolean = false, family: Boolean = false) =
            TrialActivation.decide(family, access, trial, denied)
        // A family device skips every other check, even with no access and a denial.
        assertEquals(Action.SkipFamilyDevice, decide("none", "expired", denied = true, family = true))
        assertEquals(Action.Proceed, decide("active_trial", "active"))
        // Access values are trimmed and compared without regard to case.
        assertEquals(Action.Proceed, decide(" ACTIVE_PAID ", null))
        // A device once refused a trial still connects once the account is paid.
        assertEquals(Action.Proceed, decide("active_paid", "expired", denied = true))
        assertEquals(Action.StartTrial, decide("none", null))
        // Null access and a blank trial status are treated like "none", so a trial starts.
        assertEquals(Action.StartTrial, decide(null, " "))
        assertEquals(Action.Blocked, decide("none", null, denied = true))
        // An expired trial, or expired access, blocks rather than starting a new trial.
        assertEquals(Action.Blocked, decide("none", "expired"))
        assertEquals(Action.Blocked, decide("expired", null))
        // Denial codes are trimmed and compared without regard to case. entitlement_required is
        // not permanent.
        assertTrue(TrialActivation.isPermanentStartDenial(" Trial_Device_Used "))
        assertTrue(TrialActivation.isPermanentStartDenial("already_paid"))
        assertFalse(TrialActivation.isPermanentStartDenial("entitlement_required"))
    }
}
