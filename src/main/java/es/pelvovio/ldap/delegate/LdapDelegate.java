package es.pelvovio.ldap.delegate;

import es.pelvovio.ldap.LdapConfiguration;
import es.pelvovio.ldap.bean.LdapResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

public class LdapDelegate {

	private static final Log log = LogFactory.getLog(LdapDelegate.class);

	private LdapConfiguration configuration;

	public LdapDelegate(final LdapConfiguration configuration) {
		this.configuration = configuration;
	}

	public LdapResponse login(final String identifier, final String password) {
		// Any mode other than BIND goes to search-then-bind. The configuration check only admits
		// BIND and SEARCH_BIND.
		if (configuration.getLdapClientMode().equals("BIND")) {
			return loginWithBind(identifier, password);
		} else {
			return loginWithSearchBind(identifier, password);
		}
	}

	private LdapResponse loginWithSearchBind(final String identifier, final String password) {
		final LdapResponse response = new LdapResponse();
		// Lets the catch blocks tell a failure before the connection opened from one after it,
		// which picks the error message.
		boolean connected = false;
		String userDn = null;

		try {
			try (final LdapConnection auxConnection = new LdapNetworkConnection(configuration.getLdapHost(), configuration.getLdapPort())) {
				/*
				 * Se conecta al servidor LDAP
				 */
				connected = auxConnection.connect();
				if (!connected) {
					throw new RuntimeException("La conexión no ha podido realizarse");
				} else {
					log.debug("Conexión establecida con '" + configuration.getLdapHost() + ":" + configuration.getLdapPort() + "'");
				}

				/*
				 * Se autentica el usuario auxiliar para realizar la búsqueda
				 */
				userDn = configuration.getLdapClientAuxDn();

				// An anonymous bind is made only when both the auxiliary DN and its password are
				// literally 'anonymous'.
				if (userDn.equals("anonymous") && configuration.getLdapClientAuxPassword().equals("anonymous")) {
					log.debug("Realizando conexión anónima...");
					auxConnection.bind();
				} else {
					log.debug("Realizando autenticación con el usuario auxiliar...");
					auxConnection.bind(userDn, configuration.getLdapClientAuxPassword());
				}

				log.debug("Usuario '" + userDn + "' autenticado con éxito");
				// Success is provisionally true here. Each failing branch below sets it back to
				// false, and the user bind sets it true again.
				response.setSuccess(Boolean.TRUE);

				/*
				 * Realiza una búsqueda del DN del usuario que se ha indicado como
				 * identificador.
				 *
				 * La búsqueda se realiza en profundidad (SUBTREE), a partir de la base indicada
				 * mediante la propiedad ldap.client.basedn.
				 *
				 * No se indican atributos concretos, por lo que se obtienen todos.
				 */
				final String query = "(" + configuration.getLdapClientUserAttributeIdentifier() + "=" + (identifier != null ? FilterEncoder.encodeFilterValue(identifier) : identifier) + ")";
				// FilterEncoder escapes the identifier, so characters such as '*' or '(' cannot
				// change the filter; 'a*b' becomes 'a\2ab'. A null identifier yields the text
				// 'null' in the filter.
				log.debug("Se realiza la siguiente búsqueda: " + query + " en la rama '" + configuration.getLdapClientBaseDn() + "'");
				final EntryCursor cursor = auxConnection.search(configuration.getLdapClientBaseDn(), query, SearchScope.SUBTREE, new String[0]);

				// Only the first match is used. Any further entries with the same identifier value
				// are ignored.
				if (cursor.next()) {
					/*
					 * Se obtiene el DN de la entrada que coincide con el nombre de usuario
					 */
					final Entry entry = cursor.get();

					log.debug("Se ha encontrado una coincidencia en el nodo '" + entry.getDn().toString() + "'");

					/*
					 * Se realiza la autenticación con el DN del usuario encontrado
					 */
					try (final LdapConnection userConnection = new LdapNetworkConnection(configuration.getLdapHost(), configuration.getLdapPort())) {

						// The user's bind runs on a separate connection, leaving the auxiliary
						// connection and its open cursor untouched.
						final Entry ldapEntry = performBindOperation(entry.getDn().toString(), password, userConnection, response);

						/*
						 * Se resuelven los atributos solicitados
						 */
						resolveAtributes(ldapEntry, response);

					} catch (final Exception e1) {
						// Wrong credentials, an empty password and a failed lookup all end here
						// and share one message.
						response.setSuccess(Boolean.FALSE);
						if (connected) {
							final String errorMessage = "Credenciales incorrectas para el usuario '" + identifier + "'";
							log.debug(errorMessage);
							response.setErrorDescription(errorMessage);
						} else {
							final String errorMessage = "No ha sido posible realizar la conexión con '" + configuration.getLdapHost() + ":" + configuration.getLdapPort() + "'";
							log.error(errorMessage);
							response.setErrorDescription(errorMessage);
						}
					}
				} else {
					response.setSuccess(Boolean.FALSE);

					final String errorMessage = "Usuario '" + identifier + "' no encontrado";
					log.debug(errorMessage);
					response.setErrorDescription(errorMessage);
				}
				cursor.close();
			}
		} catch (final Exception e) {
			// Errors from connecting, the auxiliary bind or the search all land here. Once
			// connected, they are reported as a problem with the auxiliary user.
			response.setSuccess(Boolean.FALSE);
			if (connected) {
				final String errorMessage = "Usuario auxiliar '" + userDn + "' no encontrado o credenciales incorrectas";
				log.debug(errorMessage);
				response.setErrorDescription(errorMessage);
			} else {
				final String errorMessage = "No ha sido posible realizar la conexión con '" + configuration.getLdapHost() + ":" + configuration.getLdapPort() + "'";
				log.error(errorMessage);
				response.setErrorDescription(errorMessage);
			}
		}

		return response;
	}

	private LdapResponse loginWithBind(final String identifier, final String password) {
		final LdapResponse response = new LdapResponse();
		boolean connected = false;

		try {
			try (final LdapConnection connection = new LdapNetworkConnection(configuration.getLdapHost(), configuration.getLdapPort())) {
				/*
				 * Se conecta al servidor LDAP
				 */
				connected = connection.connect();
				if (!connected) {
					throw new RuntimeException("La conexión no ha podido realizarse");
				} else {
					log.debug("Conexión establecida con '" + configuration.getLdapHost() + ":" + configuration.getLdapPort() + "'");
				}

				/*
				 * Se construye el DN de la entrada, partiendo de la base configurada en el properties (ldap.client.basedn)
				 * y del identificador proveído, y se hace el bind con lo que se devuelven los datos de la entrada
				 */
				final String dn = configuration.getLdapClientUserAttributeIdentifier() + "=" + (identifier != null ? Rdn.escapeValue(identifier) : identifier) + "," + configuration.getLdapClientBaseDn();

				// Rdn.escapeValue escapes the identifier, so attribute uid, identifier 'a,b' and
				// base 'ou=p,dc=e' give 'uid=a\,b,ou=p,dc=e'.
				final Entry ldapEntry = performBindOperation(dn, password, connection, response);

				/*
				 * Se resuelven los atributos solicitados
				 */
				resolveAtributes(ldapEntry, response);

			}
		} catch (final Exception e) {
			response.setSuccess(Boolean.FALSE);
			if (connected) {
				final String errorMessage = "Usuario '" + configuration.getLdapClientUserAttributeIdentifier() + "=" + identifier + "," + configuration.getLdapClientBaseDn()
						+ "' no encontrado o credenciales incorrectas";
				log.debug(errorMessage);
				response.setErrorDescription(errorMessage);
			} else {
				final String errorMessage = "No ha sido posible realizar la conexión con '" + configuration.getLdapHost() + ":" + configuration.getLdapPort() + "'";
				log.error(errorMessage);
				response.setErrorDescription(errorMessage);
			}
		}

		return response;
	}

	/**
	 * Realiza la autenticación del usuario y obtiene la
	 * entrada LDAP, a través de una conexión dada
	 *
	 * @param dn nombre del usuario a realizar el bind
	 * @param password
	 * @param connection conexión con el servidor LDAP
	 * @param response
	 * @return entrada LDAP asociada al usuario
	 * @throws LdapException
	 */
	private Entry performBindOperation(final String dn, final String password, final LdapConnection connection, final LdapResponse response) throws LdapException {
		log.debug("Realizando autenticación con el usuario '" + dn + "'...");
		// In LDAP, a simple bind with a DN and an empty password is an unauthenticated bind that
		// may succeed without checking anything, so it is refused here.
		if (password == null || password.length() == 0) {
			throw new LdapAuthenticationException("Contraseña vacía para el usuario '" + dn + "'");
		}
		connection.bind(dn, password);
		log.debug("Usuario '" + dn + "' autenticado con éxito");
		response.setSuccess(Boolean.TRUE);

		/*
		 * Se realiza una operación lookup para obtener los atributos
		 * de la entrada del usuario.
		 */
		return connection.lookup(dn);
	}

	/**
	 * Resuelve los atributos solicitados (DNI, nombre y apellidos)
	 * a partir de la entrada LDAP
	 *
	 * @param ldapEntry
	 * @param response
	 */
	private void resolveAtributes(final Entry ldapEntry, final LdapResponse response) {
		/*
		 * Se obtiene el DNI. Se comprueba que no sea NULL.
		 */
		try {
			// jadni is optional. When the attribute is missing, the DNI stays null.
			response.setDni(ldapEntry.get("jadni") != null ? ldapEntry.get("jadni").getString() : null);

			/*
			 * Se obtiene el NOMBRE Y APELLIDOS.
			 * Se comprueba que no sea NULL.
			 */
			if (ldapEntry.get("janombreapellidos") != null) {
				// The value is read as 'key=value' pairs separated by ';', for example
				// 'N=x;A1=y;A2=z'. Unknown keys are skipped, and a repeated key keeps its last
				// value.
				final String[] nombreYApellidos = ldapEntry.get("janombreapellidos").getString().split(";");
				String[] aux;
				for (final String comp : nombreYApellidos) {
					// The limit of 2 keeps any further '=' as part of the value.
					aux = comp.split("=", 2);
					if (aux[0].equals("N")) {
						response.setNombre(aux[1]);
					} else if (aux[0].equals("A1")) {
						response.setApellido1(aux[1]);
					} else if (aux[0].equals("A2")) {
						response.setApellido2(aux[1]);
					}
				}
			}
		} catch (final LdapInvalidAttributeValueException e) {
			// A non-string attribute stops resolution at that point. Fields already set are kept,
			// and the response stays successful.
			log.error("Se esperaba que los atributos 'jadni' y 'janombreapellidos' fueran de tipo cadena");
		}
	}

}
