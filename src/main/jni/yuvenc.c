/*
 * yuvenc: the app's own native library, which CameraHelper loads at start.
 * The Java code calls none of its functions, so it exports none.
 */
