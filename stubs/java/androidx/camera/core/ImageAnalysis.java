// Stand-in for CameraX's ImageAnalysis use case (androidx.camera:camera-core), whose frames come from a camera device:
// it keeps the app's analyzer, to which the stand-in camera (androidx.camera.lifecycle.ProcessCameraProvider) hands frames.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor mExecutor;
    private Analyzer mAnalyzer;

    ImageAnalysis() {
        super(null);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    /** Called by the stand-in camera: the frame goes to the analyzer on its executor, or is closed when there is none. */
    public void offer(ImageProxy frame) {
        if (mAnalyzer == null) {
            frame.close();
        } else {
            mExecutor.execute(() -> mAnalyzer.analyze(frame));
        }
    }

    @Override
    public androidx.camera.core.impl.UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, androidx.camera.core.impl.UseCaseConfigFactory factory) {
        return null;
    }

    @Override
    public androidx.camera.core.impl.UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(androidx.camera.core.impl.Config config) {
        return null;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
