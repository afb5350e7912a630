// Replacement for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry
// serves: told the converted file, or why the conversion failed.
package cafe.adriel.androidaudioconverter.callback;

import java.io.File;

public interface IConvertCallback {
    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
