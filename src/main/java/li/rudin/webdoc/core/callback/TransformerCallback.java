/*
 * Receives the source and target path of each file a transform writes, once per file.
 */
package li.rudin.webdoc.core.callback;

/**
 * Told of every file the transformer writes.
 */
public interface TransformerCallback {
	void callback(String source, String target);
}
