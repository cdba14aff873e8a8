package com.valbeza.JExpress.Builder;

/**
 * Marks the classes that show the builder's help pages.
 */
public interface HelpUrls
{
}
