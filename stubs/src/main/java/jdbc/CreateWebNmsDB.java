// Plain stand-in for the product's database starter (jdbc.CreateWebNmsDB, which starts/stops the bundled MySQL/PostgreSQL): the database here runs on its own.
package jdbc;

public class CreateWebNmsDB {

	public static void main(String[] args) {
		System.out.println("CreateWebNmsDB: the database is started outside the product here");
	}

	public static void stopMysqld() {
		System.out.println("CreateWebNmsDB: stopMysqld (the database runs outside the product here)");
	}

	public static void stopPgsqld() {
		System.out.println("CreateWebNmsDB: stopPgsqld (the database runs outside the product here)");
	}
}
