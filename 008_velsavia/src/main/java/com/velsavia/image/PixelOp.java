package com.velsavia.image;

/**
 * Whether pixels are read from an image (GET) or written to it (PUT).
 */
public enum PixelOp
{
    GET,
    PUT
}
