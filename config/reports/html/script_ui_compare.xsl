<?xml version="1.0" encoding="UTF-8"?>
<!-- A script's run beside other runs (DBReports_scriptUIComparisonReport): a row per run, then the steps of the first. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/result">
		<html><head><title>Comparison</title></head><body>
			<h2>Comparison of <xsl:value-of select="summary/SCRIPTNAME"/></h2>
			<table border="1">
				<tr><th>Run</th><th>Script</th><th>Status</th><th>Steps</th><th>Failures</th><th>Errors</th><th>Started</th><th>Time (ms)</th></tr>
				<xsl:for-each select="summary | otherSummary">
					<tr>
						<td><a href="/_s_/dyn/pro/DBReports_scriptReport?id={SCRIPTREPORTID}"><xsl:value-of select="SCRIPTREPORTID"/></a></td>
						<td><xsl:value-of select="SCRIPTNAME"/></td>
						<td><xsl:value-of select="SCRIPTSTATUS"/></td>
						<td><xsl:value-of select="TOTALSTEPS"/></td>
						<td><xsl:value-of select="FAILURES"/></td>
						<td><xsl:value-of select="ERRORS"/></td>
						<td><xsl:value-of select="STARTTIME"/></td>
						<td><xsl:value-of select="TIMETAKEN"/></td>
					</tr>
				</xsl:for-each>
			</table>
			<table border="1">
				<tr><th>Result</th><th>Step</th><th>Failure</th></tr>
				<xsl:for-each select="steps/step">
					<tr><td><xsl:value-of select="MESSAGETYPE"/></td><td><xsl:value-of select="STEPMESSAGE" disable-output-escaping="yes"/></td><td><xsl:value-of select="FAILUREMESSAGE" disable-output-escaping="yes"/></td></tr>
				</xsl:for-each>
			</table>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
