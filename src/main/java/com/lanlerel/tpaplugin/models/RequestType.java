/*
 * Defines exactly two request kinds, TPA and TPAHERE, as enum constants.
 */
package com.lanlerel.tpaplugin.models;

public enum RequestType {
    TPA,
    TPAHERE
}
