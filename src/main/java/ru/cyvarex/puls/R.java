package ru.cyvarex.puls;

public final class R {
    
    private R() {
    }
    
    public final static class string {
        
        public static int app_name = 0x7F010000;
        
        private string() {
        }
        
    }
    
    public final static class style {
        
        public static int Theme_Puls = 0x7F020000;
        
        private style() {
        }
        
    }
    
}
