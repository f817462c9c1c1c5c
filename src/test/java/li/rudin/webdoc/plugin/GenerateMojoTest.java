package li.rudin.webdoc.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.artifact.versioning.VersionRange;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateMojoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	private GenerateMojo mojo() {
		GenerateMojo mojo = new GenerateMojo();
		mojo.project = new MavenProject(new Model());
		mojo.project.setName("Site");
		mojo.project.setVersion("1.0");
		// The project property and the configured variable both use the name shared; index.html
		// expects "property", so project properties take precedence.
		mojo.project.getProperties().setProperty("shared", "property");
		// The template artifact is extracted under this build folder, in target/webdoc-template.
		mojo.project.getBuild().setDirectory(folder.getRoot() + "/target");
		mojo.variables = new HashMap<String, String>();
		mojo.variables.put("author", "Jane");
		mojo.variables.put("shared", "configured");
		// The expected "<title>Site</title>" shows that the project's own name overrides this
		// configured entry.
		mojo.variables.put("project.name", "configured");
		// The ".." makes the path resolve to folder/template only after normalization.
		mojo.templateDir = folder.getRoot() + "/target/../template";
		mojo.contentDir = folder.getRoot() + "/content";
		mojo.outputDir = folder.getRoot() + "/out";
		return mojo;
	}

	@Test
	public void generatesPagesAndCopiesAssets() throws Exception {
		write("template/template.html", "<title>${project.name}</title>${content}");
		write("template/css/site.css", "body {}");
		// ${project.version} is expected to come out as 1.0, taken from the project.
		write("content/index.html", "${author} ${shared} ${project.version}");
		write("content/guide/start.html", "Guide");
		mojo().execute();
		assertEquals("<title>Site</title>Jane property 1.0", read("out/index.html"));
		assertEquals("<title>Site</title>Guide", read("out/guide/start.html"));
		assertEquals("body {}", read("out/css/site.css"));
		// The layout file is used for wrapping and is not copied itself.
		assertFalse(new File(folder.getRoot(), "out/template.html").exists());
	}

	@Test
	public void extractsTemplateArtifact() throws Exception {
		File jar = folder.newFile("template.jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		for(String[] entry : new String[][]{{"META-INF/MANIFEST.MF", "x"}, {"template.html", "<b>${content}</b>"}, {"css/site.css", "p {}"}, {"../outside.html", "x"}}){
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		write("content/index.html", "Hi");
		GenerateMojo mojo = mojo();
		mojo.templateArtifact = "g:a:1.0";
		Artifact artifact = new DefaultArtifact("g", "a", VersionRange.createFromVersion("1.0"), "compile", "jar", null, new DefaultArtifactHandler("jar"));
		artifact.setFile(jar);
		// Every factory call returns the prepared artifact, whose file is already set.
		mojo.artifactFactory = (ArtifactFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ArtifactFactory.class}, (proxy, method, args) -> artifact);
		// Every resolver call returns null and does nothing, so the jar set above is used.
		mojo.resolver = (ArtifactResolver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ArtifactResolver.class}, (proxy, method, args) -> null);
		mojo.execute();
		assertEquals("<b>Hi</b>", read("out/index.html"));
		assertEquals("p {}", read("out/css/site.css"));
		assertFalse(new File(folder.getRoot(), "target/webdoc-template/META-INF").exists());
		assertFalse(new File(folder.getRoot(), "target/outside.html").exists());
	}

	@Test
	public void rejectsTemplateArtifactWithoutVersion() throws Exception {
		GenerateMojo mojo = mojo();
		mojo.templateArtifact = "g:a";
		try{
			mojo.execute();
			fail();
		}catch(MojoExecutionException e){
			// The message is read from the cause, so execute wraps the underlying exception.
			assertEquals("template artifact must be in form: <groupId>:<artifactId>:<version>", e.getCause().getMessage());
		}
	}
}
