// Stand-in for Sceneform (a renderer, not rebuilt here): a 3D model; building one reads its source,
// and fails when the source can't be read (the model is not drawn).
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    private final Uri _source;

    private ModelRenderable(Uri source) {
        _source = source;
    }

    public Uri getSource() {
        return _source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context _context;
        private Uri _source;

        public Builder setSource(Context context, Uri source) {
            _context = context;
            _source = source;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            // Completes at once, unlike Sceneform's background load; the source is only opened.
            try (InputStream stream = _context.getContentResolver().openInputStream(_source)) {
                future.complete(new ModelRenderable(_source));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
