package com.dranolor.support.algorithm;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * Replacement (stubs/) of the outside support library's id helper.
 */
public abstract class UuidOpt {
    /**
     * A random UUID written in 22 URL-safe base64 characters.
     */
    public static String getUuidAsString22() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16)
            .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
    }
}
