/*
 * Checks how SummaryErrorCode.makeSummaryCode folds per-item outcomes into AllSuccess,
 * PartialSuccess or AllFailed, with a map from item to RemoveTemplate error code deciding each
 * outcome.
 */
package com.obvovan.ptouch.sdk

import com.obvovan.ptouch.sdk.RemoveTemplate.SummaryErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoveTemplateTest {
    /**
     * Item 1 succeeds and item 2 fails with KeyNotFound; any other item has no entry, so its
     * lookup gives null.
     */
    private val results = mapOf(1 to RemoveTemplate.ErrorCode.NoError, 2 to RemoveTemplate.ErrorCode.KeyNotFound)

    /**
     * Only a success test is given, so every item that is not NoError is expected to count as a
     * failure.
     */
    private fun summary(channels: List<Int>) =
        SummaryErrorCode.makeSummaryCode(channels) { results[it] == RemoveTemplate.ErrorCode.NoError }

    @Test
    fun summaryOfSuccessAndFailure() {
        assertEquals(SummaryErrorCode.AllSuccess, summary(listOf(1, 1)))
        assertEquals(SummaryErrorCode.PartialSuccess, summary(listOf(1, 2)))
        assertEquals(SummaryErrorCode.AllFailed, summary(listOf(2, 2)))
        // An empty list is expected to give AllFailed rather than AllSuccess.
        assertEquals(SummaryErrorCode.AllFailed, summary(listOf()))
    }

    @Test
    fun itemsThatAreNeitherCountTowardNothingWithAFailureTest() {
        // 3 has no result: neither a success nor a failure
        fun summary(channels: List<Int>) = SummaryErrorCode.makeSummaryCode(
            channels,
            { results[it] == RemoveTemplate.ErrorCode.NoError },
            { results[it] == RemoveTemplate.ErrorCode.KeyNotFound })

        // Item 3 passes neither test and is left out of the count: 1 and 3 give AllSuccess, while
        // 3 alone gives AllFailed because nothing succeeded.
        assertEquals(SummaryErrorCode.AllSuccess, summary(listOf(1, 3)))
        assertEquals(SummaryErrorCode.PartialSuccess, summary(listOf(1, 2, 3)))
        assertEquals(SummaryErrorCode.AllFailed, summary(listOf(3)))
    }
}
