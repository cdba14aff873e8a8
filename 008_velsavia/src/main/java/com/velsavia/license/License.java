package com.velsavia.license;

/**
 * A program's licence, as handed to the platform set-up (a program that needs none passes null).
 */
public class License
{
}
