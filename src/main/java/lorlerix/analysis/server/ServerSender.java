package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Sends the dependencies to the vulnerability server and gives back its answer.
 */
public interface ServerSender<T> {

    T send(Collection<DependencyInfo> dependencies) throws Exception;
}
