/*
 * Spring MVC controller that serves one chart image per request: it flattens the request
 * parameters through the injected renderer, renders them, and writes the bytes with an image/png
 * content type.
 */
package com.garletia.common.charts;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Controller that renders a chart and writes it to the response as a PNG image.
 * 
 */
public class ChartRendererController extends AbstractController {
    
    private AbstractChartRenderer chartRenderer;
    
    @Override
    protected ModelAndView handleRequestInternal(
            HttpServletRequest request,
            HttpServletResponse response) 
        throws Exception {
        
        // Each parameter maps to an array of values, which the renderer reduces to its first
        // value.
        Map<String,String[]> params = request.getParameterMap();
        
        Map<String,String> sanitizedParams = chartRenderer.sanitizeHttpRequestMap(params);

        byte[] pngImage = chartRenderer.render(sanitizedParams);

        response.setContentType("image/png");
        response.getOutputStream().write(pngImage);
        // Returning null tells Spring the response is already written, so no view is rendered.
        return null;
        
    }

    /**
     * Must be set before any request is handled.
     */
    public void setChartRenderer(AbstractChartRenderer chartRenderer) {
        this.chartRenderer = chartRenderer;
    }
    
    public AbstractChartRenderer getChartRenderer() {
        return chartRenderer;
    }
}
