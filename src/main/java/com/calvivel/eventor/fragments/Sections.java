package com.calvivel.eventor.fragments;

import java.util.List;

/**
 * Implemented by list fragments that show their items under section headers.
 */
public interface Sections<T> {
    List<T> groupBySections(List<T> items);
}
