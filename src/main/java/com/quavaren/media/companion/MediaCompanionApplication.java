package com.quavaren.media.companion;

import android.content.Intent;

/**
 * An application that has MediaService bind a MediaCompanionService, named by this intent.
 */
public interface MediaCompanionApplication {

    Intent getMediaCompanionIntent();
}
