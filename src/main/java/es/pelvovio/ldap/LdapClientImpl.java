/*
 * Implements login by logging the target attribute, base DN and mode from the configuration, then
 * passing the identifier and password unchanged to a delegate. The delegate is built once in the
 * constructor, and a failure there is logged and rethrown as a RuntimeException.
 */
package es.pelvovio.ldap;

import es.pelvovio.ldap.bean.LdapResponse;
import es.pelvovio.ldap.delegate.LdapDelegate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementación de la interfaz del componente.
 */
public class LdapClientImpl implements LdapClient {

	private static final Log log = LogFactory.getLog(LdapClientImpl.class);

	private LdapDelegate ldapDelegate;
	private LdapConfiguration configuration;

	public LdapClientImpl(final LdapConfiguration configuration) {
		this.configuration = configuration;

		try {
			ldapDelegate = new LdapDelegate(configuration);

		} catch (final Exception e) {
			log.error("Se ha producido un error instanciando el delegado LDAP", e);
			// The original exception is only logged; the thrown RuntimeException carries no cause.
			throw new RuntimeException("Se ha producido un error instanciando el delegado LDAP");
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LdapResponse login(final String identifier, final String password) {

		// The identifier is logged but the password is not.
		log.debug("Se solicita autenticar al usuario '" + configuration.getLdapClientUserAttributeIdentifier() + "=" + identifier + "' en la rama '" + configuration.getLdapClientBaseDn()
				+ "' utilizando la modalidad '" + configuration.getLdapClientMode() + "'");

		return ldapDelegate.login(identifier, password);
	}

}
