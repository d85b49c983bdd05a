/*
 * Enumerates five card kinds, one of them NONE.
 */
package com.solvavo.solvavo.models;

public enum CardType {
    BLUE_BADGE,
    KYC,
    VERIFICATION,
    CUSTOM,
    NONE
}
