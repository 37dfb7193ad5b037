/*
 * Runs the picocli command built around Lore and ends the JVM with the exit code it returns.
 */
package org.meltevel.lore

import picocli.CommandLine

object LoreApp {

  def main(args: Array[String]): Unit = {
    val cli = new CommandLine(new Lore())
    if (cli.isUsageHelpRequested) {
      cli.usage(System.out)
    } else if (cli.isVersionHelpRequested) {
      cli.printVersionHelp(System.out)
    } else {
      // execute parses args, runs the command, and returns the exit status passed to System.exit.
      System.exit(cli.execute(args: _*))
    }
    System.exit(0)
  }

}
