/*
 * Finds, parses, validates and caches the server license, keeping it in a static field shared by
 * all the load methods. loadLicense searches beside the jar that holds the License class first,
 * then the context classpath. A failure from the jar location is kept and rethrown only if the
 * classpath search finds nothing. Each load path parses through LicenseXmlLoader or Properties,
 * runs LicenseChecker.validate, then freezes the license before caching it. The search steps
 * record INFO and WARN lines in messages, which each loadLicense call clears first.
 */
package com.lansalix.xapi.license.codec;

import com.lansalix.xapi.license.InvalidLicenseException;
import com.lansalix.xapi.license.License;
import com.lansalix.xapi.license.check.LicenseXmlLoader;
import com.lansalix.xapi.util.JavaEnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseLoader {

	private static final String LICENSE_FILE_NAME = "lansalix_server_license.xml";

	/**
	 * Diagnostic text from the latest search, held as plain strings in a raw list.
	 */
	public static List messages = new ArrayList();

	/**
	 * Set only after validation and freeze succeed, and replaced by each later successful load.
	 */
	private static License license;

	public static License getLicense() {
		return license;
	}

	/**
	 * Loads only on the first call and then returns the cached license whatever type is passed. A
	 * failed load leaves the field null, so the next call tries again.
	 */
	public static License ensureLicense(int type) {
		if (license == null) {
			license = loadLicense(type);
		}
		return license;
	}

	public static License loadLicense(int type) throws InvalidLicenseException {
		messages.clear();
		String licenseFileName = "lansalix_server_license.xml";
		InvalidLicenseException ex = null;

		// A bad license found next to the jar is logged and remembered, and the classpath is still
		// tried.
		URL modules = findLicenseInJarDir(licenseFileName);
		if (modules != null)
			try {
				license = loadLicenseFromUrl(type, modules);
				return license;
			} catch (InvalidLicenseException e) {
				ex = e;
				Log log = LogFactory.getLog(LicenseLoader.class);
				if (log.isWarnEnabled()) {
					log.warn("Invalid license: jarResource=" + modules, ex);
				}
				messages.add("WARN Invalid license: jarResource=" + modules + ", ex=" + ex.getMessage());
			}

		// A failure from the classpath license is not caught here, so it propagates instead of the
		// earlier jar-location error.
		modules = findLicenseInClasspath(licenseFileName);
		if (modules != null) {
			license = loadLicenseFromUrl(type, modules);
			return license;
		}

		// Code 1 is used both for a missing file and for read errors.
		if (ex == null)
			throw new InvalidLicenseException(1, "License not found");

		throw ex;
	}

	public static License loadLicenseFromUrl(int type, URL url)
			throws InvalidLicenseException {
		Log log = LogFactory.getLog(LicenseLoader.class);
		if (log.isTraceEnabled()) {
			log.trace("load(): url=" + url);
		}
		InputStream in = null;
		try {
			in = url.openStream();
			// loadLicenseFromStream already sets the static field, so this assignment stores the
			// same object again.
			license = loadLicenseFromStream(type, in);
		} catch (IOException e) {
			throw new InvalidLicenseException(1, e.getMessage());
		} catch (InvalidLicenseException e) {
			throw e;
		} finally {
			// Close errors are ignored so they do not replace the load result or its exception.
			if (in != null)
				try {
					in.close();
				} catch (IOException ignored) {
				}
		}
		return license;
	}

	/**
	 * Same steps as loadLicenseFromUrl, but reading from a filesystem path.
	 */
	public static License loadLicenseFromFile(int type, String path)
			throws InvalidLicenseException {
		Log log = LogFactory.getLog(LicenseLoader.class);
		if (log.isTraceEnabled()) {
			log.trace("load(): filename=" + path);
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			license = loadLicenseFromStream(type, in);
		} catch (IOException e) {
			throw new InvalidLicenseException(1, e.getMessage());
		} catch (InvalidLicenseException e) {
			throw e;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ignored) {
				}
		}
		return license;
	}

	/**
	 * The stream is not closed here; the callers above close it. If validate throws, the cached
	 * license is left unchanged.
	 */
	public static License loadLicenseFromStream(int type, InputStream dis)
			throws InvalidLicenseException {
		License license = null;
		try {
			LicenseXmlLoader loader = new LicenseXmlLoader();
			license = loader.load2(dis);
		} catch (IOException e) {
			throw new InvalidLicenseException(1, e.getMessage());
		}

		LicenseChecker checker = new LicenseChecker();
		checker.validate(type, license);

		license.freeze();

		LicenseLoader.license = license;
		return LicenseLoader.license;
	}

	/**
	 * Missing properties leave the matching fields null, and it is up to LicenseChecker to reject
	 * them. The serial key comes from the property "key".
	 */
	public static License loadLicenseFromProperties(int type,
			Properties properties) throws InvalidLicenseException {
		License license = new License();
		license.setCustomerName(properties.getProperty("customer.name"));
		license.setCustomerDomain(properties.getProperty("customer.rootDomain"));
		license.setServerIpAddress(properties.getProperty("server.ipAddress"));
		license.setSerialKey(properties.getProperty("key"));

		LicenseChecker checker = new LicenseChecker();
		checker.validate(type, license);

		license.freeze();

		LicenseLoader.license = license;
		return LicenseLoader.license;
	}

	public static boolean isLicenseLoaded() {
		return license != null;
	}

	private static URL findLicenseInJarDir(String licenseFileName) {
		// Locates the class file of License itself, for example
		// "com/lansalix/xapi/license/License.class", to learn which jar or directory it was
		// loaded from.
		String path = new StringBuffer().append(License.class.getName().replace('.', '/')).append(".class" ).toString();
		URL url = (License.class.getClassLoader().getResource(path));

		Log log = LogFactory.getLog(LicenseLoader.class);
		if (log.isDebugEnabled()) {
			log.debug("getJarLocationResource(): path=" + path + ", url=" + url);
		}

		String protocol = url.getProtocol();
		String urlFile = url.getFile();

		String file = urlFile;
		// URL-decodes the path so escapes such as %20 become spaces before it is used as a File
		// path.
		if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
			try {
				file = URLDecoder.decode(file, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				if (log.isErrorEnabled())
					log.error("Could not decode filename: urlFile=" + urlFile,
							ex);
			}
		} else {
			file = URLDecoder.decode(file);
		}
		if (log.isDebugEnabled()) {
			log.debug("getJarLocationResource(): protocol=" + protocol
					+ ", file=" + file + ", urlFile=" + urlFile);
		}

		// For a file such as "file:/opt/app/lib/x.jar!/pkg/License.class", this strips "file:" and
		// cuts at "!/" to get "/opt/app/lib/x.jar". The license is then looked for in
		// "/opt/app/lib".
		int index = 0;
		if (file.startsWith("file:")) {
			index = "file:".length();
		}
		int jarIndex = file.indexOf("!/", index);
		if (jarIndex < 0) {
			// The fallback handles paths where the jar shows up as a ".jar/" segment. Moving the
			// index to the slash makes the substring end in ".jar".
			jarIndex = file.indexOf(".jar/", index);
			if (jarIndex > 0) {
				jarIndex += ".jar/".length() - 1;
			}
		}
		URL jarURL;
		// If neither marker is found, as when classes are loaded from a plain directory, nothing
		// is checked and null is returned.
		if (jarIndex > 0) {
			file = file.substring(index, jarIndex);
			File jarFile = new File(file);
			File licenseFile = new File(jarFile.getParent(), licenseFileName);
			boolean exists = licenseFile.exists();
			if (log.isDebugEnabled()) {
				log.debug("getJarLocationResource(): jarFile=" + jarFile
						+ ", licenseFile=" + licenseFile + ", licenseExists=" + exists);
			}

			// A MalformedURLException is only logged, and null is returned.
			if (exists) {
				try {
					jarURL = licenseFile.toURL();
					if (log.isInfoEnabled()) {
						log.info("Loaded license file in JAR dir: path="
								+ licenseFile.getAbsolutePath());
					}
					messages.add("INFO Loaded license file in JAR dir: path="
							+ licenseFile.getAbsolutePath());
					return jarURL;
				} catch (MalformedURLException ex) {
					if (log.isInfoEnabled()) {
						log.info("Could not find license file in JAR dir: "
								+ ex.getMessage());
					}
					messages.add("INFO Could not find license file in JAR dir: "
							+ ex.getMessage());
				}

			} else {
				if (log.isInfoEnabled()) {
					log.info("Could not find license file in JAR dir: path="
							+ licenseFile.getAbsolutePath());
				}
				messages.add("INFO Could not find license file in JAR dir: path="
						+ licenseFile.getAbsolutePath());
			}
		}
		return null;
	}

	private static URL findLicenseInClasspath(String licenseFileName) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Log log = LogFactory.getLog(LicenseLoader.class);

		try {
			// The name is resolved from the root of the context class loader's classpath.
			URL url = cl.getResource(licenseFileName);
			if (log.isDebugEnabled()) {
				log.debug("getClasspathResource(): url=" + url);
			}
			// The classpath string is used only in log and message text.
			String classpath = getClasspathString();
			if (url == null) {
				if (log.isInfoEnabled()) {
					log
							.info("Could not find license file in CLASSPATH: class path="
									+ classpath);
				}
				messages.add("INFO Could not find license file in CLASSPATH: class path="
						+ classpath);
			} else {
				if (log.isInfoEnabled()) {
					log.info("Loaded license file in CLASSPATH: class path="
							+ classpath);
					log.info("Loaded license file in CLASSPATH: url=" + url);
				}
				messages.add("INFO Loaded license file in CLASSPATH: class path="
						+ classpath);
				messages.add("INFO Loaded license file in CLASSPATH: url="
						+ url);
			}
			return url;
		} catch (Throwable t) {
			if (log.isInfoEnabled()) {
				log.info("Could not find license file in CLASSPATH: " + t.getMessage());
			}
			messages.add("INFO Could not find license file in CLASSPATH: " + t.getMessage());
		}
		return null;
	}

	private static String getClasspathString() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// A URLClassLoader's URLs are joined with the platform path separator. Other loaders fall
		// back to the java.class.path property.
		if (cl instanceof URLClassLoader) {
			String pathSep = System.getProperty("path.separator");
			StringBuffer sb = new StringBuffer();
			URL[] urls = ((URLClassLoader) cl).getURLs();
			int length = urls == null ? 0 : urls.length;
			for (int i = 0; i < length; i++) {
				if (i > 0)
					sb.append(pathSep);
				sb.append(urls[i]);
			}
			return sb.toString();
		} else {
			return System.getProperty("java.class.path");
		}
	}
}
