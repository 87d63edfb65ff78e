/*
 * Three signature states: no support, unsigned and signed.
 */
package com.gardevik.field365.module.mainpage.pdf;

enum SignatureState {
    NoSupport,
    Unsigned,
    Signed
}
