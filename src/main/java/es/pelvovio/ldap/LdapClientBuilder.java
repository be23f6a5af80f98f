/*
 * Builds one LDAP client when the class is first loaded, configured from ldap.properties, and
 * returns that same instance from every call to getLdapClient.
 */
package es.pelvovio.ldap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapClientBuilder {

	private static final Log log = LogFactory.getLog(LdapClientBuilder.class);

	private static final LdapClient client;

	static {
		try {
			client = new LdapClientImpl(new LdapConfiguration().configure());
		} catch (final Exception ex) {
			System.err.println("Error instanciando el componente LdapClient");
			System.err.println(ex);
			log.error("Error instanciando el componente LdapClient.\n" + ex);
			// Any setup failure makes the class fail to initialize, so later uses of the class in
			// the same class loader throw NoClassDefFoundError.
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static LdapClient getLdapClient() {
		return client;
	}

}
