#pragma version(1)
#pragma rs java_package_name(com.pelmeria.natcorder)
#pragma rs_fp_relaxed

// RGBA frame to index, set before each launch
rs_allocation input;

// Highest palette level of red, green and blue, as in GIFEncoder.writeGCT
static const float3 levels = { 5.f, 6.f, 5.f };

static float3 color (int x, int y) {
    return convert_float3(rsGetElementAt_uchar4(input, x, y).rgb) / 255.f;
}

// Rounding error of the pixel at (x, y); none outside the frame
static float3 roundingError (int x, int y) {
    if (x < 0 || y < 0 || x >= (int) rsAllocationGetDimX(input)) return 0.f;
    float3 value = color(x, y);
    return value - round(value * levels) / levels;
}

// Palette index r*42 + g*6 + b, with the rounding error of the pixels before it diffused in
// with Floyd-Steinberg weights (each pixel is computed on its own, so the errors taken are theirs)
uchar RS_KERNEL floyd_steinberg_dither (uint32_t x, uint32_t y) {
    int ix = x, iy = y;
    float3 value = color(ix, iy)
        + roundingError(ix - 1, iy) * (7.f / 16.f)
        + roundingError(ix + 1, iy - 1) * (3.f / 16.f)
        + roundingError(ix, iy - 1) * (5.f / 16.f)
        + roundingError(ix - 1, iy - 1) * (1.f / 16.f);
    int3 level = convert_int3(round(clamp(value, 0.f, 1.f) * levels));
    return (uchar) (level.r * 42 + level.g * 6 + level.b);
}
