/*
 * Maven goal that builds webdoc output. When a template artifact is configured, it resolves the
 * jar, extracts it under the build directory and uses that folder as the template directory. It
 * then runs WebdocTransformer over the template and content directories into outputDir. The
 * transformer's variable map is filled first from configured variables, then from project
 * properties, then from the project version and name. Each later put overwrites an earlier value
 * with the same key.
 */
package li.rudin.webdoc.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import li.rudin.webdoc.core.WebdocTransformer;
import li.rudin.webdoc.core.callback.TransformerCallback;
import li.rudin.webdoc.core.util.StreamUtil;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Repository;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Goal which generates the webdoc output from template and content files.
 *
 */
@Mojo( name = "generate")
public class GenerateMojo extends AbstractMojo implements TransformerCallback {
    /**
     * Location to look for template files.
     */
	@Parameter( defaultValue = "${project.build.directory}/../src/webdoc/template")
    String templateDir;

	/**
	 * Coordinates of a template jar as groupId:artifactId:version; when set, the configured
	 * templateDir is replaced by the extracted jar contents.
	 */
	@Parameter
	String templateArtifact;

	/**
     * Location to look for content files.
     */
	@Parameter( defaultValue = "${project.build.directory}/../src/webdoc/content")
    String contentDir;

	/**
     * Location of the output directory.
     */
	@Parameter( defaultValue = "${project.build.directory}/webdoc")
    String outputDir;

	/**
     * Values for variable substitutions.
     */
	@Parameter
    Map<String, String> variables;

	/**
     * The current project.
     */
	@Component
    MavenProject project;

	@Parameter( defaultValue = "${localRepository}" )
	ArtifactRepository localRepository;

	@Parameter( defaultValue = "${project.dependencies}" )
	List<Dependency> dependencies;

    /**
     * The artifact factory used to create the template artifact.
     */
	@Component
	ArtifactFactory artifactFactory;

    /**
     * The Artifact Resolver.
     */
	@Component
	ArtifactResolver resolver;

	@Component
	ArtifactMetadataSource artifactMetadataSource;

	@Parameter( defaultValue = "${project.remoteArtifactRepositories}" )
	List<Repository> remoteRepositories;

	/**
	 * Copies each file entry of the archive under dir, recreating its relative path and skipping
	 * jar metadata and entries that escape dir.
	 */
	private void unzipContents(File zipFile, String dir) throws ZipException, IOException{
		Log logger = getLog();
		File targetDir = new File(dir);
		try(ZipFile zip = new ZipFile(zipFile)){
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements()){
				ZipEntry element = entries.nextElement();
				InputStream inputStream = zip.getInputStream(element);
				File targetFile = new File(targetDir, element.getName());
				// Jar metadata such as the manifest is kept out of the template directory.
				if(element.getName().startsWith("META-INF")){
					continue;
				}
				// skip entries that would end up outside the target directory
				if(!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)){
					continue;
				}
				if(element.isDirectory()){
					targetFile.mkdirs();
				}else{
					logger.info("Extracting to: "+targetFile.getAbsolutePath());
					// Parent folders are created here because an archive may list a file before,
					// or without, its directory entry.
					targetFile.getParentFile().mkdirs();
					try(FileOutputStream outputStream = new FileOutputStream(targetFile)){
						StreamUtil.streamCopy(inputStream, outputStream);
					}
					inputStream.close();
				}
			}
		}
	}

    public void execute() throws MojoExecutionException, MojoFailureException
    {
    	Log logger = getLog();

        logger.info("Generating Webdoc: "+contentDir);
		try{
			if(templateArtifact != null){
				// Exactly three colon-separated parts are accepted, so "g:a" or "g:a:1.0:jar" is
				// rejected.
				String[] parts = templateArtifact.split("[:]");
				if(parts.length != 3){
					throw new IllegalArgumentException("template artifact must be in form: <groupId>:<artifactId>:<version>");
				}
				String groupId = parts[0];
				String artifactId = parts[1];
				String version = parts[2];

				// The template is requested as a compile-scope jar.
				Artifact artifact = artifactFactory.createArtifact(groupId, artifactId, version, "compile", "jar");

				resolver.resolve(artifact, remoteRepositories, localRepository);

				File artifactFile = artifact.getFile();
				logger.info("Template artifact: "+artifactFile.getAbsolutePath());

				// The extraction target lives in the build directory, so it is rebuilt on each run
				// and any configured templateDir is ignored.
				templateDir = project.getBuild().getDirectory()+"/webdoc-template";
				unzipContents(artifactFile, templateDir);
			}

			WebdocTransformer transformer = new WebdocTransformer(templateDir, contentDir);

			Map<String, String> vars = transformer.getVariables();
			// Configured variables overwrite any same-named defaults the transformer already
			// holds.
			if(variables != null)
				vars.putAll(variables);

			// Project properties are applied after configured variables, so a property with the
			// same key wins.
			for(Map.Entry<Object, Object> entry : project.getProperties().entrySet()){
				vars.put(entry.getKey().toString(), entry.getValue().toString());
			}
			// Version and name are set last, overriding any property or variable of the same name.
			vars.put("project.version", project.getVersion());
			vars.put("project.name", project.getName());

			transformer.transform(outputDir, this);

		}catch(Exception e){
	    	// Logging before wrapping makes the cause visible; the thrown exception makes Maven
	    	// fail the build.
	    	logger.error(e);
	    	throw new MojoExecutionException("execute", e);
		}
    }

	/**
	 * Called by the transformer for each source it writes, logging the source and target pair.
	 */
	@Override
	public void callback(String source, String target) {
    	getLog().info(source+" -> "+target);
	}
}
