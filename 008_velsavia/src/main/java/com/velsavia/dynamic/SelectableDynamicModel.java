package com.velsavia.dynamic;

/**
 * A DynamicModel that the user can choose in a dynamic analysis frame, through its SpecifierPanel.
 */
public abstract class SelectableDynamicModel implements DynamicModel
{
} // SelectableDynamicModel class
