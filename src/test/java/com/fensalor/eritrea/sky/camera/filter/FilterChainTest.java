/*
 * Exercises the filter pipeline without a device. FilterLoader turns JSON into Filter records,
 * BlendFilterFactory turns one record into a GPUImage filter chain, and runLifeCycle drives that
 * chain through a real GPUImageRenderer with native graphics. Stages are recognised by the
 * messages they log while drawing, captured through ShadowLog, while private fields are read by
 * reflection to check texture ids, blend classes and mix values. The other tests cover the sky
 * tilt smoothing fed by FloatStore and power-of-two downsampling of assets.
 */
package com.fensalor.eritrea.sky.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.fensalor.eritrea.sky.camera.camera.CameraRenderer.TextureType;
import com.fensalor.eritrea.sky.camera.filter.pipeline.BitmapLoader;
import com.fensalor.eritrea.sky.camera.filter.pipeline.BlendFilterFactory;
import com.fensalor.eritrea.sky.camera.filter.pipeline.FilterSkyRemain;
import com.fensalor.eritrea.sky.camera.filter.pipeline.LookupSkyFilter;
import com.fensalor.eritrea.sky.camera.filter2.Filter;
import com.fensalor.eritrea.sky.camera.filter2.FilterLoader;
import com.fensalor.eritrea.sky.camera.tilt.FloatStore;
import com.fensalor.eritrea.sky.camera.util.AssetUtils;
import com.fensalor.eritrea.sky.camera.util.GlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterChainTest {

    /**
     * One filter, with %s slots for the colour and sky blend types; the paths it yields all sit
     * under the folder "f". color_blend_value 150 lies beyond 100, so its mix is later clamped to
     * 1.
     */
    private static final String FILTER_JSON = "[{\"id\": 7, \"name\": \"n\", \"code_name\": \"C\", \"e_name\": \"English\", \"k_name\": \"Korean\","
            + " \"folder\": \"f\", \"type\": \"REPLACE\", \"color_blend_type\": \"%s\", \"color_blend_value\": 150,"
            + " \"sky_color_blend_type\": \"%s\", \"sky_color_blend_value\": 30, \"adjust_level\": 60}]";

    private final Context context = RuntimeEnvironment.getApplication();

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through each superclass, so fields declared on a parent
        // are found; the first class that declares the name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /**
     * Runs the filter as GPUImage runs one: set up, told its output size, drawn, then destroyed
     * when another filter takes its place. Returns the steps it logged.
     */
    private static List<String> runLifeCycle(GPUImageFilter filter) {
        // Cleared first so only this run's log lines are returned.
        ShadowLog.clear();
        GPUImageRenderer renderer = new GPUImageRenderer(filter);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 48);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // Swapping in a plain filter and drawing again makes the renderer destroy the filter under
        // test, which the isInitialized check on the lookup stage relies on.
        renderer.setFilter(new GPUImageFilter());
        renderer.onDrawFrame(null);
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps the text after the first " / " of each "onDraw: " message, so "onDraw: a /
            // STEP 1 - LOOKUP" gives "STEP 1 - LOOKUP".
            if (item.msg.startsWith("onDraw: ")) {
                steps.add(item.msg.substring(item.msg.indexOf(" / ") + 3).trim());
            }
        }
        return steps;
    }

    private static Filter parseOne(String colorBlendType, String skyColorBlendType) {
        // Only the first parsed filter is returned; the template holds exactly one.
        return FilterLoader.parseFilters(String.format(FILTER_JSON, colorBlendType, skyColorBlendType)).get(0);
    }

    @Test
    public void assetFiltersRunTheirStagesWithTheirImages() throws Exception {
        // The bundled DefaultFiltersJson asset parses into four filters; the tests below build
        // indexes 1 to 3.
        List<Filter> filters = FilterLoader.parseFilters(AssetUtils.readAssetText(context, "DefaultFiltersJson", false));
        assertEquals(4, filters.size());

        LookupSkyFilter sunset = (LookupSkyFilter) BlendFilterFactory.createFilter(filters.get(1));
        GPUImageFilter lookup = (GPUImageFilter) field(sunset, "lookupFilter");
        // The sky stage logs twice, once for its blend and once for the source-over that lays the
        // result on the picture.
        assertEquals(Arrays.asList("STEP 1 - LOOKUP", "STEP 2 - COLOR", "STEP 3 - SKY", "STEP 3 - SKY Source Over",
                "STEP 4 - ADJUSTING"), runLifeCycle(sunset));
        // Texture 2 feeds the sky source-over and texture 3 the final adjust mix.
        int[] textures = (int[]) field(sunset, "textures");
        assertEquals(textures[2], ((AlphaBlendFilter) field(sunset, "skyOverFilter")).secondTextureId);
        assertEquals(textures[3], ((MixtureFilter) field(sunset, "adjustFilter")).secondTextureId);
        assertEquals(OverlayFilter.class, field(sunset, "colorFilter").getClass());
        assertEquals(0.8f, (Float) field(field(sunset, "adjustFilter"), "mix"), 1e-6f);
        // The nested lookup stage was destroyed when the renderer swapped filters, so destruction
        // reaches the stages inside the chain.
        assertFalse(lookup.isInitialized());

        FilterSkyRemain clear = (FilterSkyRemain) BlendFilterFactory.createFilter(filters.get(2));
        // This filter logs no colour stage at all, not even a skip line.
        assertEquals(Arrays.asList("STEP 1 - LOOKUP", "STEP 3 - SKY", "STEP 3 - SKY Source Over", "STEP 4 - ADJUSTING"),
                runLifeCycle(clear));

        FilterSkyRemain haze = (FilterSkyRemain) BlendFilterFactory.createFilter(filters.get(3));
        // This filter's sky is blended with a ScreenFilter.
        assertEquals(ScreenFilter.class, field(haze, "skyFilter").getClass());
        assertEquals(Arrays.asList("STEP 1 - LOOKUP", "STEP 2 - COLOR", "STEP 3 - SKY", "STEP 3 - SKY Source Over",
                "STEP 4 - ADJUSTING"), runLifeCycle(haze));
    }

    @Test
    public void loaderReadsNoneBranchesLocaleNameAndBadJson() {
        // With both types NONE the colour and sky-colour images are null and the sky uses a lookup
        // under the folder; with named blends both images are paths under the folder and the sky
        // lookup is null.
        Filter plain = parseOne("NONE", "NONE");
        assertNull(plain.getColorImagePath());
        assertEquals("f/sky_lookup.png", plain.getSkyLookupPath());
        assertNull(plain.getSkyColorPath());
        assertEquals("English", plain.getFullName());
        assertEquals(7, plain.getId());
        assertEquals(60, plain.getAdjustLevel());

        Filter blended = parseOne("OVERLAY", "SCREEN");
        assertEquals("f/color.jpg", blended.getColorImagePath());
        assertNull(blended.getSkyLookupPath());
        assertEquals("f/sky_color.jpg", blended.getSkyColorPath());

        Locale locale = Locale.getDefault();
        // The default locale is process-wide, so it is restored in finally; under KOREA the name
        // comes from k_name instead of e_name.
        try {
            Locale.setDefault(Locale.KOREA);
            assertEquals("Korean", parseOne("NONE", "NONE").getFullName());
        } finally {
            Locale.setDefault(locale);
        }

        // Malformed JSON gives an empty list rather than an exception.
        assertTrue(FilterLoader.parseFilters("not json").isEmpty());
    }

    @Test
    public void unknownBlendNamesPassThroughAndStrengthIsClampedAtOne() throws Exception {
        // An unknown blend name such as SPARKLE falls back to PassThroughFilter.
        LookupSkyFilter filter = (LookupSkyFilter) BlendFilterFactory.createFilter(parseOne("SPARKLE", "NONE"));
        assertEquals(PassThroughFilter.class, field(filter, "colorFilter").getClass());
        // color_blend_value 150 is clamped too.
        assertEquals(1.0f, (Float) field(field(filter, "colorFilter"), "mix"), 1e-6f);

        // 1.5 is clamped to 1; setStrengthPercent divides by 100, so 40 gives 0.4.
        filter.setStrength(1.5f);
        assertEquals(1.0f, (Float) field(field(filter, "adjustFilter"), "mix"), 1e-6f);
        filter.setStrengthPercent(40);
        assertEquals(0.4f, (Float) field(field(filter, "adjustFilter"), "mix"), 1e-6f);
    }

    @Test
    public void withoutSkyImageTheSkyStagesAreSkipped() throws Exception {
        // The null colour image gives COLOR SKIP, and the sky asset loads as null (see the last
        // test), so both sky steps drop and the adjust stage mixes against texture 0.
        LookupSkyFilter filter = new LookupSkyFilter("filters/sunset/lookup.png", null, "filters/none/sky.jpg", true, 1f);
        assertEquals(Arrays.asList("STEP 1 - LOOKUP", "STEP 2 - COLOR SKIP", "STEP 4 - ADJUSTING"), runLifeCycle(filter));
        assertEquals(((int[]) field(filter, "textures"))[0], ((MixtureFilter) field(filter, "adjustFilter")).secondTextureId);
    }

    @Test
    public void skyTiltIsSmoothedTheShortWayRoundAboveOneDegree() throws Exception {
        // FloatStore holds static state shared by all tests, which is why the value is set back to
        // 0 at the end.
        FloatStore.setValue(10f);
        SkyBlendFilter sky = new SkyBlendFilter();
        // Initialising picks up the stored 10 as the starting angle.
        sky.ifNeedInit();
        FloatStore.setValue(350f);
        sky.onDraw(1, GlUtils.createFloatBuffer(TextureType.CUBE_OES), GlUtils.createFloatBuffer(TextureType.TEXTURE_0));
        // 350 from 10 is -20 degrees the short way: a third of it is taken.
        assertEquals(10f - 20f / 3, (Float) field(sky, "currentAngle"), 1e-4f);

        // Angle plus 360.5 is only 0.5 degrees away the short way round, under one degree, so the
        // angle holds.
        float angle = (Float) field(sky, "currentAngle");
        FloatStore.setValue(angle + 360f + 0.5f);
        sky.onDraw(1, GlUtils.createFloatBuffer(TextureType.CUBE_OES), GlUtils.createFloatBuffer(TextureType.TEXTURE_0));
        assertEquals(angle, (Float) field(sky, "currentAngle"), 1e-4f);

        // A reading of -5 also leaves the angle unchanged, although it is more than one degree
        // away.
        FloatStore.setValue(-5f);
        sky.onDraw(1, GlUtils.createFloatBuffer(TextureType.CUBE_OES), GlUtils.createFloatBuffer(TextureType.TEXTURE_0));
        assertEquals(angle, (Float) field(sky, "currentAngle"), 1e-4f);
        FloatStore.setValue(0f);
    }

    @Test
    public void assetsAreDownsampledByPowersOfTwoUntilBothSidesFit() {
        // The sunset sky decodes 16 wide; a scaled width of 2 shows halving went to a factor of 8
        // before both sides met the limits 8 and 2.
        Bitmap full = BitmapLoader.loadAsset("filters/sunset/sky.jpg");
        assertEquals(16, full.getWidth());
        Bitmap scaled = BitmapLoader.loadAssetScaled("filters/sunset/sky.jpg", 8, 2);
        assertEquals(2, scaled.getWidth());
        assertEquals(2, scaled.getHeight());
        // This asset loads as null instead of throwing, which the sky-skip test relies on.
        assertNull(BitmapLoader.loadAsset("filters/none/sky.jpg"));
    }
}
