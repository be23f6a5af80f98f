/*
 * Runs the client's login against an in-memory UnboundID directory on port 10389, which is loaded
 * from stubs/directory.ldif once before the tests and shut down after them. Each test builds
 * properties from the bundled ldap.properties with a chosen mode, BIND or SEARCH_BIND, and
 * configures a fresh client for each login. It then checks the response: either success with the
 * person's data, or failure with the exact error text. The builder test uses the builder's own
 * configuration, so it expects that configuration to reach this same server.
 */
package es.pelvovio.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import es.pelvovio.ldap.bean.LdapResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Pruebas de autenticación contra el directorio en memoria cargado con stubs/directory.ldif.
 */
public class LdapClientTest {

	static final String AUX_DN = "cn=buscador,dc=example,dc=com";

	private static InMemoryDirectoryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checking, so the LDIF entries load whatever attributes
		// they carry.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
		// Como los servidores que admiten la autenticación sin contraseña, la trata como anónima
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(final InMemoryInterceptedSimpleBindRequest request) {
				// Without this swap, the in-memory server would reject an empty-password bind
				// itself. The empty-password assertions below then prove the client refuses such
				// logins even when the server would accept them.
				if (request.getRequest().getPassword().getValueLength() == 0) {
					request.setRequest(new SimpleBindRequest());
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		// The true flag clears any existing entries before the import.
		server.importFromLDIF(true, "stubs/directory.ldif");
		server.startListening();
	}

	@AfterClass
	public static void stopServer() {
		// Passing true also closes the connections that are still open.
		server.shutDown(true);
	}

	/**
	 * Propiedades del ldap.properties distribuido, con la modalidad indicada.
	 */
	static Properties properties(final String mode) throws IOException {
		final Properties properties = new Properties();
		// The file is reread on each call, so every test gets its own copy to change. If the
		// resource is missing, the stream is null and load fails.
		try (final InputStream is = LdapClientTest.class.getClassLoader().getResourceAsStream("ldap.properties")) {
			properties.load(is);
		}
		properties.setProperty("ldap.client.mode", mode);
		return properties;
	}

	private static Properties searchBind(final String auxDn, final String auxPassword) throws IOException {
		final Properties properties = properties("SEARCH_BIND");
		properties.setProperty("ldap.client.aux.dn", auxDn);
		properties.setProperty("ldap.client.aux.password", auxPassword);
		return properties;
	}

	/**
	 * Builds a new configuration and client on each call, so properties changed in one assertion
	 * never affect another.
	 */
	private static LdapResponse login(final Properties properties, final String identifier, final String password) {
		return new LdapClientImpl(new LdapConfiguration().configure(properties)).login(identifier, password);
	}

	private static void assertFailure(final LdapResponse response, final String errorDescription) {
		assertEquals(Boolean.FALSE, response.getSuccess());
		assertEquals(errorDescription, response.getErrorDescription());
	}

	private static void assertPerson(final LdapResponse response, final String dni, final String nombre, final String apellido1, final String apellido2) {
		// The error description is the failure message, so a login that fails unexpectedly shows
		// its reason.
		assertEquals(response.getErrorDescription(), Boolean.TRUE, response.getSuccess());
		assertEquals(dni, response.getDni());
		assertEquals(nombre, response.getNombre());
		assertEquals(apellido1, response.getApellido1());
		assertEquals(apellido2, response.getApellido2());
	}

	@Test
	public void builderClientLogsInWithBindAndReadsPersonData() {
		assertPerson(LdapClientBuilder.getLdapClient().login("jgarcia", "secreto1"), "12345678Z", "Juan", "García", "López");
	}

	@Test
	public void personWithoutDniNameOrSecondSurnameLogsIn() throws IOException {
		// Expects missing attributes to come back as null, while an attribute stored empty comes
		// back as "".
		assertPerson(login(properties("BIND"), "sindatos", "secreto3"), null, null, null, null);
		assertPerson(login(properties("BIND"), "lruiz", "secreto4"), "11223344B", "Lucía", "Ruiz", "");
	}

	@Test
	public void bindFailsOnWrongOrEmptyPasswordAndUnreachableServer() throws IOException {
		final Properties properties = properties("BIND");
		// BIND mode builds the DN as uid=<identifier>,ou=people,dc=example,dc=com, and one message
		// covers both an unknown user and a wrong password.
		assertFailure(login(properties, "jgarcia", "mala"), "Usuario 'uid=jgarcia,ou=people,dc=example,dc=com' no encontrado o credenciales incorrectas");
		assertFailure(login(properties, "jgarcia", ""), "Usuario 'uid=jgarcia,ou=people,dc=example,dc=com' no encontrado o credenciales incorrectas");

		// Port 0 takes a free port, and closing the socket leaves nothing listening there, so
		// connecting to it fails.
		try (final ServerSocket socket = new ServerSocket(0)) {
			properties.setProperty("ldap.port", String.valueOf(socket.getLocalPort()));
		}
		assertFailure(login(properties, "jgarcia", "secreto1"), "No ha sido posible realizar la conexión con 'localhost:" + properties.getProperty("ldap.port") + "'");
	}

	@Test
	public void searchBindLogsInByConfiguredAttributeWithAuxiliaryUserOrAnonymously() throws IOException {
		assertPerson(login(searchBind(AUX_DN, "buscar"), "mperez", "secreto2"), "87654321X", "María", "Pérez", "Sánchez");
		// "anonymous" as both auxiliary DN and password is expected to make the user search run
		// without binding as the auxiliary user.
		assertPerson(login(searchBind("anonymous", "anonymous"), "mperez", "secreto2"), "87654321X", "María", "Pérez", "Sánchez");

		final Properties byName = searchBind(AUX_DN, "buscar");
		// Searching by cn instead of the default attribute lets the full name serve as the login
		// identifier.
		byName.setProperty("ldap.client.user.attribute.identifier", "cn");
		assertPerson(login(byName, "María Pérez Sánchez", "secreto2"), "87654321X", "María", "Pérez", "Sánchez");
	}

	@Test
	public void searchBindFailsOnUnknownUserWrongOrEmptyPasswordAndWrongAuxiliaryUser() throws IOException {
		// Unlike BIND, search-bind reports an unknown user and wrong credentials with separate
		// messages.
		assertFailure(login(searchBind(AUX_DN, "buscar"), "nadie", "secreto2"), "Usuario 'nadie' no encontrado");
		assertFailure(login(searchBind(AUX_DN, "buscar"), "mperez", "mala"), "Credenciales incorrectas para el usuario 'mperez'");
		assertFailure(login(searchBind(AUX_DN, "buscar"), "mperez", ""), "Credenciales incorrectas para el usuario 'mperez'");
		// A wrong auxiliary password fails the login before the user is even looked up.
		assertFailure(login(searchBind(AUX_DN, "mala"), "mperez", "secreto2"), "Usuario auxiliar '" + AUX_DN + "' no encontrado o credenciales incorrectas");
	}

}
