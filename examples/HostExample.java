import java.util.Map;

import jvl.api.internal.DaemonConnection;
import jvl.protocol.Msg;

/**
 * Hosts an API with one method, echo, that answers with the arguments it was called with.
 *
 *   java -cp target/jvl.jar examples/HostExample.java myapi
 *   java -jar target/jvl.jar -api call myapi echo text hi
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "myapi";
        DaemonConnection jvl = new DaemonConnection();
        jvl.setPushHandler(push -> {
            if (!push.type().equals("CALL_INVOKE")) return;
            Map<String, Object> callArgs = push.getMap("args");
            // the service routes the result to the caller by the call's corrId
            jvl.sendRaw(Msg.of("CALL_RESULT")
                .set("corrId", push.getString("corrId"))
                .set("ok", true)
                .set("result", push.getString("method") + " " + callArgs));
        });
        Msg created = jvl.request(Msg.of("API_CREATE").set("name", name)
            .set("cwd", System.getProperty("user.dir"))
            .set("osUser", System.getProperty("user.name")), 3000);
        if (!created.getBool("ok", false)) {
            System.out.println("Error: " + created.getString("error"));
            return;
        }
        jvl.request(Msg.of("REGISTER").set("name", name).set("method", "echo"), 3000);
        System.out.println("Hosting '" + name + "' with method echo; Ctrl+C to stop.");
        Thread.currentThread().join();
    }
}
