package com.obvovan.sdk.lmprinter

/**
 * Printer models, hyphens written as underscores.
 */
enum class PrinterModel {
    MW_145MFi,
    MW_260MFi
}
