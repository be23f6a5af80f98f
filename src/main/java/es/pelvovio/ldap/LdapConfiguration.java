/*
 * Loads LDAP settings either from ldap.properties on the context class loader or from a Properties
 * object supplied by the caller. It then validates them and exposes them through getters that read
 * the stored Properties on each call. A configure method must be called before the getters are
 * used. Each configure method returns this and turns any failure, such as a missing file or a bad
 * value, into a RuntimeException. Host, port, mode, base DN and user attribute are always
 * required; the auxiliary DN and password are required only in SEARCH_BIND mode.
 */
package es.pelvovio.ldap;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase que se encarga de recuperar las propiedades de configuración
 */
public class LdapConfiguration {

	/**
	 * The other accepted mode, "BIND", is compared as a literal in checkConfiguration.
	 */
	private static final String LDAP_CLIENT_MODE_SEARCH_BIND = "SEARCH_BIND";

	private static final String LDAP_HOST = "ldap.host";
	private static final String LDAP_PORT = "ldap.port";
	private static final String LDAP_CLIENT_MODE = "ldap.client.mode";
	private static final String LDAP_CLIENT_BASEDN = "ldap.client.basedn";
	private static final String LDAP_CLIENT_AUX_DN = "ldap.client.aux.dn";
	private static final String LDAP_CLIENT_AUX_PASSWORD = "ldap.client.aux.password";
	private static final String LDAP_CLIENT_USER_ATTRIBUTE_IDENTIFIER = "ldap.client.user.attribute.identifier";

	private static final Log log = LogFactory.getLog(LdapConfiguration.class);

	/**
	 * configure(Properties) replaces this object, while the file-based configure loads into it,
	 * adding keys or overwriting existing ones.
	 */
	private Properties configuration = new Properties();

	/*
	 * PUBLIC CONFIGURACIÓN
	 */

	/**
	 * Inicializa el componente en función de las propiedades que se encuentran en el archivo ldap.properties.
	 * @return una instancia de configuración
	 */
	public LdapConfiguration configure() {

		try {
			log.debug("Configurando el componente ldap-client con las propiedades del fichero ldap.properties");

			// If the resource is absent, getResourceAsStream returns null and load throws
			// NullPointerException, which the catch below turns into a RuntimeException.
			try (final InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("ldap.properties")) {
				configuration.load(is);
			}

			checkConfiguration();

			log.debug("Componente ldap-client configurado");

			return this;

		} catch (final Exception e) {
			log.error("Se ha producido un error configurando el componente", e);
			// The cause is kept only in the log, not in the thrown exception.
			throw new RuntimeException("Se ha producido un error configurando el componente");
		}
	}

	/**
	 * Inicializa el componente a partir de un objeto Properties, con las propiedades definidas en dicho objeto.
	 * @param propiedades
	 * @return una instancia de configuración
	 */
	public LdapConfiguration configure(final Properties propiedades) {
		try {
			log.debug("Configurando el componente ldap-client con las propiedades recibidas mediante objeto Properties");

			// The caller's object is stored by reference, so later changes to it show through the
			// getters without being validated again.
			configuration = propiedades;

			checkConfiguration();

			log.debug("Componente ldap-client configurado con el Properties facilitado");

			return this;

		} catch (final Exception e) {
			log.error("Se ha producido un error configurando el componente mediante objeto Properties", e);
			throw new RuntimeException("Se ha producido un error configurando el componente mediante objeto Properties");
		}
	}

	/*
	 * PRIVATE
	 */

	/**
	 * Comprueba que las propiedades son correctas
	 */
	private void checkConfiguration() {
		// Values are kept as read; trim is used only in the emptiness checks, so "ldap.example "
		// keeps its trailing space.
		final String host = configuration.getProperty(LdapConfiguration.LDAP_HOST);
		final String port = configuration.getProperty(LdapConfiguration.LDAP_PORT);
		final String clientMode = configuration.getProperty(LdapConfiguration.LDAP_CLIENT_MODE);
		final String baseDn = configuration.getProperty(LdapConfiguration.LDAP_CLIENT_BASEDN);
		final String auxDn = configuration.getProperty(LdapConfiguration.LDAP_CLIENT_AUX_DN);
		final String auxPassword = configuration.getProperty(LdapConfiguration.LDAP_CLIENT_AUX_PASSWORD);
		final String userAttributeIdentifier = configuration.getProperty(LdapConfiguration.LDAP_CLIENT_USER_ATTRIBUTE_IDENTIFIER);

		// A value made only of whitespace counts as undefined.
		if (host == null || host.trim().length() == 0) {
			throw new RuntimeException("La propiedad 'ldap.host' no está definida");
		} else {
			log.debug("ldap.host = " + host);
		}

		// Only presence is checked here, so "abc" passes and fails later in getLdapPort with
		// NumberFormatException.
		if (port == null || port.trim().length() == 0) {
			throw new RuntimeException("La propiedad 'ldap.port' no está definida");
		} else {
			log.debug("ldap.port = " + port);
		}

		if (clientMode == null || clientMode.trim().length() == 0) {
			throw new RuntimeException("La propiedad 'ldap.client.mode' no está definida");
		} else {
			// The match is case-sensitive and untrimmed, so "bind" or "BIND " is rejected.
			if (!clientMode.equals("BIND") && !clientMode.equals(LdapConfiguration.LDAP_CLIENT_MODE_SEARCH_BIND)) {
				throw new RuntimeException("La propiedad 'ldap.client.mode' no admite el valor '" + clientMode + "'");
			} else {
				log.debug("ldap.client.mode = " + clientMode);
			}
		}

		if (baseDn == null || baseDn.trim().length() == 0) {
			throw new RuntimeException("La propiedad 'ldap.client.basedn' no está definida");
		} else {
			log.debug("ldap.client.basedn = " + baseDn);
		}

		if (userAttributeIdentifier == null || userAttributeIdentifier.trim().length() == 0) {
			throw new RuntimeException("La propiedad 'ldap.client.user.attribute.identifier' no está definida");
		} else {
			log.debug("ldap.client.user.attribute.identifier = " + userAttributeIdentifier);
		}

		// In BIND mode missing auxiliary values are accepted, and their getters then return null.
		if (LdapConfiguration.LDAP_CLIENT_MODE_SEARCH_BIND.equals(clientMode)) {
			if (auxDn == null || auxDn.trim().length() == 0) {
				throw new RuntimeException("La propiedad 'ldap.client.aux.dn' no está definida");
			} else {
				log.debug("ldap.client.aux.dn = " + auxDn);
			}

			if (auxPassword == null || auxPassword.trim().length() == 0) {
				throw new RuntimeException("La propiedad 'ldap.client.aux.password' no está definida");
			} else {
				// The value is masked so the auxiliary password never reaches the log.
				log.debug("ldap.client.aux.password = **********");
			}
		}
	}

	/*
	 * GETTERS
	 */

	public String getLdapHost() {
		return configuration.getProperty(LdapConfiguration.LDAP_HOST);
	}

	public Integer getLdapPort() {
		// Integer.valueOf does not trim, so "389" yields 389 but "389 " throws
		// NumberFormatException.
		return Integer.valueOf(configuration.getProperty(LdapConfiguration.LDAP_PORT));
	}

	public String getLdapClientMode() {
		return configuration.getProperty(LdapConfiguration.LDAP_CLIENT_MODE);
	}

	public String getLdapClientBaseDn() {
		return configuration.getProperty(LdapConfiguration.LDAP_CLIENT_BASEDN);
	}

	public String getLdapClientAuxDn() {
		return configuration.getProperty(LdapConfiguration.LDAP_CLIENT_AUX_DN);
	}

	public String getLdapClientAuxPassword() {
		return configuration.getProperty(LdapConfiguration.LDAP_CLIENT_AUX_PASSWORD);
	}

	public String getLdapClientUserAttributeIdentifier() {
		return configuration.getProperty(LdapConfiguration.LDAP_CLIENT_USER_ATTRIBUTE_IDENTIFIER);
	}
}
