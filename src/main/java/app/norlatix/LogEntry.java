package app.norlatix;

public class LogEntry
{
    // status: 0 plain, 1 OK, 2 Error

    String message = "";
    int status = 0;

    LogEntry(String msg)
    {
        // A "1:" prefix marks an OK message and is stripped.
        // A message containing "Error:" is an error.

        if (msg.startsWith("1:"))
        {
            this.message = msg.substring(2);
            this.status = 1;
        }
        else
        {
            this.message = msg;
            this.status = 0;
        }

        // This is checked after the prefix is stripped, so "Error:" overrides the OK prefix. For
        // example, "1:Error: x" gets status 2.
        if (this.message.contains("Error:")) { this.status = 2; }
    }
}
