/*
 * Checks that configure refuses invalid properties by throwing, starting each case from the
 * bundled file through LdapClientTest.properties.
 */
package es.pelvovio.ldap;

import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

/**
 * Pruebas de la comprobación de las propiedades de configuración.
 */
public class LdapConfigurationTest {

	private static void assertRefused(final Properties properties) {
		// Any RuntimeException subtype passes, and its message is not checked.
		assertThrows(RuntimeException.class, () -> new LdapConfiguration().configure(properties));
	}

	@Test
	public void refusesMissingPropertyUnknownModeAndSearchBindWithoutAuxiliaryUser() throws IOException {
		final Properties missingBaseDn = LdapClientTest.properties("BIND");
		missingBaseDn.remove("ldap.client.basedn");
		assertRefused(missingBaseDn);

		// "OTRO" is not a known mode.
		assertRefused(LdapClientTest.properties("OTRO"));

		final Properties missingAuxDn = LdapClientTest.properties("SEARCH_BIND");
		missingAuxDn.setProperty("ldap.client.aux.password", "buscar");
		assertRefused(missingAuxDn);

		final Properties missingAuxPassword = LdapClientTest.properties("SEARCH_BIND");
		missingAuxPassword.setProperty("ldap.client.aux.dn", LdapClientTest.AUX_DN);
		assertRefused(missingAuxPassword);
	}

}
