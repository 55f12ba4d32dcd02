/*
 * Stand-in for the application server's JNDI naming service: the initial context answers only
 * the lookup of the CommonJ work manager bound as "wm/default" (other names are not bound), and
 * that work manager runs each Work on a thread of its own. Set through java.naming.factory.initial.
 */
package wshost;

import commonj.work.Work;
import commonj.work.WorkManager;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class WorkManagerContextFactory implements InitialContextFactory {

    static final WorkManager WORK_MANAGER = new WorkManager() {
        public void schedule(Work work) {
            Thread t = new Thread(work, "work-" + work.getClass().getSimpleName());
            t.setDaemon(work.isDaemon());
            t.start();
        }
    };

    public Context getInitialContext(Hashtable<?, ?> env) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
            (proxy, m, args) -> {
                if (m.getName().equals("close")) return null;
                if (!m.getName().equals("lookup")) throw new OperationNotSupportedException(m.getName());
                if ("wm/default".equals(String.valueOf(args[0]))) return WORK_MANAGER;
                throw new NameNotFoundException(String.valueOf(args[0]));
            });
    }
}
