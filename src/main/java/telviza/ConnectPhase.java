/*
 * Ordered steps of a connection sequence, from opening a connection to disconnecting.
 */
package telviza;

enum ConnectPhase {
        GET_CONNECTION,
        GET_MODEL_NUMBER,
        GET_SERIAL_NUMBER,
        GET_MAC,
        DISCONNECT
    };
