/*
 * Enum of connection categories: WIFI, MOBLIE and NO.
 */
package com.gardevik.field365.common.service.network;

public enum NetworkType {
    WIFI,
    MOBLIE,
    NO
}
