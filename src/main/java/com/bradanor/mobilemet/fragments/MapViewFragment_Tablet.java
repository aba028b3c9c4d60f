package com.bradanor.mobilemet.fragments;

/**
 * The map page on a tablet: the same map, which lays its controls out for the wider screen.
 */
public class MapViewFragment_Tablet extends MapViewFragment {
}
