/*
 * Four SIM states: two named kinds, any other, or none.
 */
package com.evtedor.arosiring;

public enum SimTypes {
    HAMRAH_AVAL,
    IRANCELL,
    OTHER,
    NO_SIM
}
