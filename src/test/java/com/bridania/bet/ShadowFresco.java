package com.bridania.bet;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric, Fresco's native memory chunks can't load, and a fetch then never completes.
 * The app's default initialization gets the same pipeline on Java memory instead.
 */
@Implements(Fresco.class)
public class ShadowFresco {

    @Implementation
    protected static void initialize(Context context) {
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}
