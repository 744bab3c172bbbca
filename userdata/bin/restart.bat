@echo off
rem Restarts the server: stops the running one (the java process of net.sf.torlevia.Proxy), then
rem starts it again as the README does, from the install folder with this userdata. The new
rem server's output goes to userdata\logs\restart.log.
set USERDATA=%~dp0..
wmic process where "name='java.exe' and commandline like '%%net.sf.torlevia.Proxy%%'" call terminate > nul
timeout /t 3 /nobreak > nul
cd /d "%USERDATA%\.."
if not exist "%USERDATA%\logs" mkdir "%USERDATA%\logs"
set /p CP=<target\cp.txt
java -cp "target\classes;%CP%" net.sf.torlevia.Proxy . "%USERDATA%" >> "%USERDATA%\logs\restart.log" 2>&1
