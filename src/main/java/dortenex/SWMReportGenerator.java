/*
 * Loads a compiled JasperReports template from a file, fills it with a parameter map over a JDBC
 * connection, and writes the filled result as PDF or HTML. FillReport must succeed before either
 * export, because both read the JasperPrint it stores.
 */
package dortenex;

import java.sql.Connection;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

public class SWMReportGenerator
{
	private String m_jasper;
	private JasperPrint m_report;
	private Connection m_db;
	
	public SWMReportGenerator(String file, Connection db)
	{
		m_jasper = file;
		m_db = db;
	}
	
	public void FillReport(HashMap<String, Object> params) throws Exception
	{
		JasperReport objrep = null;
		
		try
		{
			// The template file must hold a compiled, serialized JasperReport object, not the
			// report source.
			objrep = (JasperReport) JRLoader.loadObjectFromFile(m_jasper);
		}
		catch (JRException e)
		{
			throw new Exception("Erro ao carregar objeto do relatório.");
		}
			
		try
		{
			// The template's own queries run on the shared connection, with the map supplying its
			// parameters.
			m_report = JasperFillManager.fillReport(objrep, params, m_db);
		}
		catch (JRException e)
		{
			throw new Exception("Erro ao preencher relatório.");
		}
			
		// A fill that produces no pages counts as a failure, so no export happens for an empty
		// report.
		if (m_report.getPages().size() <= 0)
		{
			throw new Exception("Relatório vazio.");
		}
	}
	
	public void ExportToHtml(String dest) throws Exception
	{
		String path = "/srv/mestrado/sbd/swmanager/var/www/html/" + dest + ".html";
		
		try
		{
			JasperExportManager.exportReportToHtmlFile(m_report, path);
		}
		catch (JRException e)
		{
			throw new Exception("Erro ao exportar relatório.");
		}
	}
	
	public void ExportToPdf(String dest) throws Exception
	{
		// dest is the relative name from GetReportName, e.g. "reports/sales/7_42" becomes that
		// path under the fixed base directory with ".pdf" appended.
		String path = "/srv/mestrado/sbd/swmanager/var/www/html/" + dest + ".pdf";
		
		try
		{
			JasperExportManager.exportReportToPdfFile(m_report, path);
		}
		catch (JRException e)
		{
			throw new Exception("Erro ao exportar relatório.");
		}
	}
}
