/*
 * Declares the empty interface PrintSettings, which implementers can satisfy without defining any
 * methods.
 */
package com.obvovan.sdk.lmprinter.setting

interface PrintSettings
