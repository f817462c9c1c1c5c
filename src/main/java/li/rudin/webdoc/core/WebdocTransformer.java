/*
 * Builds a site by walking two folders into one output folder. The template folder goes first and
 * its files are copied unchanged, except template.html, which is never copied. The content folder
 * goes second: each .html file is wrapped in template.html and its ${name} placeholders are filled
 * from the variables map, while every other file is copied. Both passes keep each file's relative
 * path, so a content file overwrites a template file at the same path. Variables must be put in
 * through getVariables before transform is called.
 */
package li.rudin.webdoc.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import li.rudin.webdoc.core.callback.TransformerCallback;

/**
 * Renders the content folder's html pages into the template's layout and copies all other files.
 */
public class WebdocTransformer {
	private final Path templateDir, contentDir;

	/**
	 * Handed out as is by getVariables, so callers fill it in place and the next transform reads
	 * it.
	 */
	private final Map<String, String> variables = new HashMap<String, String>();

	public WebdocTransformer(String templateDir, String contentDir) {
		// lexical, so that a path through a folder that does not exist yet still resolves
		this.templateDir = Paths.get(templateDir).normalize();
		this.contentDir = Paths.get(contentDir).normalize();
	}

	/**
	 * The values that transform puts in place of each ${name}.
	 */
	public Map<String, String> getVariables() {
		return variables;
	}

	/**
	 * Writes the site into outputDir: template.html with ${content} replaced by each content page.
	 */
	public void transform(String outputDir, TransformerCallback callback) throws IOException {
		Path output = Paths.get(outputDir).normalize();
		Path layout = templateDir.resolve("template.html");
		String template = new String(Files.readAllBytes(layout), StandardCharsets.UTF_8);
		// A null template makes this pass copy every file verbatim, and the layout file itself is
		// skipped.
		write(templateDir, layout, output, null, callback);
		write(contentDir, null, output, template, callback);
	}

	private void write(Path dir, Path skip, Path output, String template, TransformerCallback callback) throws IOException {
		try(Stream<Path> files = Files.walk(dir)){
			for(Path source : (Iterable<Path>) files::iterator){
				// In the content pass skip is null, so equals is always false and nothing is
				// skipped.
				if(Files.isDirectory(source) || source.equals(skip)){
					continue;
				}
				// Walked paths all begin with dir, so relativize yields, for example,
				// guide/start.html, which is rebuilt under output.
				Path target = output.resolve(dir.relativize(source));
				Files.createDirectories(target.getParent());
				if(template != null && source.toString().endsWith(".html")){
					// ${content} goes in first, so the loop below also fills placeholders from the
					// page text: "<b>${content}</b>" with page "Hi" gives "<b>Hi</b>". Variables
					// are replaced in HashMap order.
					String page = template.replace("${content}", new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
					for(Map.Entry<String, String> entry : variables.entrySet()){
						page = page.replace("${"+entry.getKey()+"}", entry.getValue());
					}
					Files.write(target, page.getBytes(StandardCharsets.UTF_8));
				}else{
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
				callback.callback(source.toString(), target.toString());
			}
		}
	}
}
