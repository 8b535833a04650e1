/*
 * Declares an empty class that nests a generic interface with no members.
 */
package com.obvovan.sdk.lmprinter

class PrinterDriver {
    interface TransferProgressCallback<T>
}
