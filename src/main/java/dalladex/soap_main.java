/*
 * Entry point: with exactly two arguments, taken as keystore and truststore paths, runs one
 * signing pass between fixed input and output paths; otherwise prints a message.
 */
package dalladex;

public class soap_main {

	public static void main(String[] args) {

		String unsigned_pipe = "/tmp/unsigned-pipe";
		String signed_pipe = "/tmp/signed-pipe";
	 	String key_path = "/home/example/dalladex/";
	        String trust_path = "/home/example/dalladex/";
 
        	// arguments check
		if(args.length == 2) {

			key_path = args[0];
			trust_path = args[1];
	
			soap signer = new soap(key_path, trust_path, unsigned_pipe, signed_pipe);
			signer.action();
		}
		else System.out.println("Arguments missing");

	}
}
