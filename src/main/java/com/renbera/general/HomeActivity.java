package com.renbera.general;

/**
 * Home screen for the "tile" and "tile-full" layout styles. These lay the modules out as the same
 * pages of square tiles as the horizontal home: the grid height, column count and colours come
 * from the layout configuration, so the horizontal home's screen serves them unchanged.
 */
public class HomeActivity extends HomeHorizontalActivity {
}
