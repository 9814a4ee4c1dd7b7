package com.quanonix.idevicecloud.icloud;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * X25519 (RFC 7748) through BouncyCastle.
 */
public class Curve25519 {
    /** Z = k * P; each is 32 bytes, k already clamped by the caller. */
    public static void curve(byte[] Z, byte[] k, byte[] P) {
        X25519.scalarMult(k, 0, P, 0, Z, 0);
    }
}
