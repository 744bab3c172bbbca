<?xml version="1.0" encoding="UTF-8"?>
<!-- A suite's scripts with all their steps and the pages they loaded (DBReports_reconciledReport). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/suite">
		<html><head><title>Reconciled report</title></head><body>
			<table border="1">
				<tr><th>Script</th><th>Status</th><th>Steps</th><th>Failures</th><th>Time (ms)</th></tr>
				<xsl:for-each select="scriptSummaries/summary">
					<tr><td><xsl:value-of select="SCRIPTNAME"/></td><td><xsl:value-of select="SCRIPTSTATUS"/></td><td><xsl:value-of select="TOTALSTEPS"/></td><td><xsl:value-of select="FAILURES"/></td><td><xsl:value-of select="TIMETAKEN"/></td></tr>
				</xsl:for-each>
			</table>
			<table border="1">
				<tr><th>Script run</th><th>Result</th><th>Step</th><th>Failure</th></tr>
				<xsl:for-each select="stepSummaries/steps/step">
					<tr><td><xsl:value-of select="SCRIPTREPORTID"/></td><td><xsl:value-of select="MESSAGETYPE"/></td><td><xsl:value-of select="STEPMESSAGE" disable-output-escaping="yes"/></td><td><xsl:value-of select="FAILUREMESSAGE" disable-output-escaping="yes"/></td></tr>
				</xsl:for-each>
			</table>
			<p>Requests (script run, total, send, wait and receive times, URL, step, load): <xsl:value-of select="harLogsData/harLogs"/></p>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
