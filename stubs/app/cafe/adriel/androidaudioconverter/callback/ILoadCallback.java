// Replacement for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry
// serves: told whether the converter could be loaded.
package cafe.adriel.androidaudioconverter.callback;

public interface ILoadCallback {
    void onSuccess();

    void onFailure(Exception error);
}
