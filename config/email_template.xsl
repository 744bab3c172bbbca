<?xml version="1.0" encoding="UTF-8"?>
<!--Subject: $STATUS [$BROWSERTYPE] $SUITENAME: $PASSEDCOUNT of $TOTALCOUNT scripts passed-->
<!-- The result mail of a suite run (-sendEmail true): the line above is its subject; the body shows the suite and its scripts. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/suites">
		<html><body>
			<xsl:for-each select="suite">
				<xsl:variable name="s" select="suiteSummary"/>
				<h2><xsl:value-of select="$s/SUITENAME"/>: <xsl:value-of select="$s/SUITESTATUS"/></h2>
				<p>Scripts: <xsl:value-of select="$s/TOTALCOUNT"/>, passed <xsl:value-of select="$s/PASSEDCOUNT"/>, failed <xsl:value-of select="$s/FAILEDCOUNT"/>. Failed: $FAILEDSCRIPT.</p>
				<p><a href="http://$HOST:$PORT/_s_/dyn/pro/DBReports_suiteReport?id={$s/SUITEREPORTID}">Report</a></p>
				<table border="1">
					<tr><th>Script</th><th>Status</th><th>Time (ms)</th></tr>
					<xsl:for-each select="scriptSummaries/summary">
						<tr><td><xsl:value-of select="SCRIPTNAME"/></td><td><xsl:value-of select="SCRIPTSTATUS"/></td><td><xsl:value-of select="TIMETAKEN"/></td></tr>
					</xsl:for-each>
				</table>
			</xsl:for-each>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
