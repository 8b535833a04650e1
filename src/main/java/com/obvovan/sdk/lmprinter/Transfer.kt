/*
 * Declares the class Transfer, whose only member is the empty generic nested class Result.
 */
package com.obvovan.sdk.lmprinter

class Transfer {
    class Result<T>
}
