/*
 * Settings of the jdbc-server section, which select the listeners and console that JdbcServe
 * starts.
 */
package shaded.com.k2view.fabric.jdbcex;

import shaded.com.k2view.fabric.common.ini.Settings;

@Settings.section("jdbc-server")
public class JdbcServeConfig extends Settings {

    @Settings.description("Listener for raw TCP connection")
    @Settings.update(false)
    @Settings.hidden
    public int RAW_PORT = 0;

    @Settings.description("Listener port for Fabric driver")
    @Settings.update(false)
    public int PORT = 5124;

    @Settings.description("Turn on TLS for the Fabric driver protocol")
    @Settings.update(false)
    public boolean SECURE = false;

    @Settings.description("Open an STD IN/OUT Console on the fabric process")
    @Settings.update(false)
    @Settings.hidden
    public boolean CONSOLE = false;

}
