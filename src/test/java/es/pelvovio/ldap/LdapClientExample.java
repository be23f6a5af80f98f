package es.pelvovio.ldap;

import es.pelvovio.ldap.bean.LdapResponse;

/**
 * Ejemplo de uso del componente: autentica al usuario recibido como argumento con el
 * cliente configurado a partir de ldap.properties y muestra la respuesta obtenida.
 */
public class LdapClientExample {

	public static void main(final String[] args) {
		// args[0] is the identifier and args[1] the password; fewer than two arguments throws
		// ArrayIndexOutOfBoundsException before any connection is made.
		final LdapResponse response = LdapClientBuilder.getLdapClient().login(args[0], args[1]);

		System.out.println("success: " + response.getSuccess());
		System.out.println("errorDescription: " + response.getErrorDescription());
		System.out.println("dni: " + response.getDni());
		System.out.println("nombre: " + response.getNombre());
		System.out.println("apellido1: " + response.getApellido1());
		System.out.println("apellido2: " + response.getApellido2());
	}

}
