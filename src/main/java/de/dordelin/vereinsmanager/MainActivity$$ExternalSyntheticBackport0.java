/*
 * Declares an empty public final class with no members.
 */
package de.dordelin.vereinsmanager;

public final class MainActivity$$ExternalSyntheticBackport0 {}
