package kd.scm.mal.common.aftersale;

/**
 * The jobs of the mall's automatic return, as the scheduler calls them.
 */
public interface IMalAutoReturnService {

    /**
     * Refreshes the service schedule of audited return requests still waiting for confirmation.
     */
    void updateShcdule();

    /**
     * Pushes confirmed return requests into red receipt or inbound bills.
     */
    void autoPushReturn();
}
