/*
 * Declares the class TemplateObjectReplacer, which holds no state and no methods.
 */
package com.obvovan.sdk.lmprinter

class TemplateObjectReplacer
