package net.valderex.services;

/**
 * The result a VMappedSearchResult holds. Nothing in the app builds or reads one, so it has no
 * members of its own.
 */
public class MappedResult<R> {
}
